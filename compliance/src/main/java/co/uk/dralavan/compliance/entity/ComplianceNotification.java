/*
 * Maps one row of the NOTIFICATION table, recording when a notification was created, its recipient
 * string, and the ExtractionResult it refers to.
 */
package co.uk.dralavan.compliance.entity;

import co.uk.dralavan.compliance.entity.analysis.ExtractionResult;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("NOTIFICATION")
public interface ComplianceNotification extends Entity {

	Date getCreationDate();
	void setCreationDate(Date creationDate);

	ExtractionResult getExtractionResult();
	void setExtractionResult(ExtractionResult extractionResult);

	String getRecipient();
	void setRecipient(String recipient);
}
