/*
 * Maps one row of the LOG table: a required date plus optional status, type, message, user and
 * object id, the id boxed as Long so it can stay null.
 */
package co.uk.dralavan.compliance.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("LOG")
public interface LogEntity extends Entity {

    @NotNull
    Date getDate();
    void setDate(Date date);

    String getStatus();
    void setStatus(String status);

    String getType();
    void setType(String type);

    String getMessage();
    void setMessage(String message);

    Long getObjectId();
    void setObjectId(Long objectId);

    String getUser();
    void setUser(String user);
}
