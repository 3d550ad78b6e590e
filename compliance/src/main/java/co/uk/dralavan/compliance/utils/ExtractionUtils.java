package co.uk.dralavan.compliance.utils;

import co.uk.dralavan.compliance.entity.extractions.ExtractionEntity;
import co.uk.dralavan.compliance.json.capture.ExtractionJson;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractionUtils {
    private final static Logger log = LoggerFactory.getLogger(ExtractionUtils.class);

    private ExtractionUtils(){
        throw new IllegalStateException("Utility Class");
    }

    /**
     * This method will fetch the system default extractions from the systemExtractions.json file
     *
     * @return - an array of ExtractionJson objects
     * @throws IOException
     */
    public static ExtractionJson[] getExtractionsFromJson() throws IOException {
        // Read from the classpath root. A missing resource gives null, which is turned into an
        // IOException.
        InputStream inputStream = ExtractionUtils.class.getResourceAsStream("/json/systemExtractions.json");
        if (inputStream != null){
            try (inputStream) {
                StringWriter writer = new StringWriter();
                IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
                return new Gson().fromJson(writer.toString(), ExtractionJson[].class);
            }
        } else {
            throw new IOException("Could not get extractions from json");
        }
    }

    /**
     * This method will create an ExtractionEntity object for each RegEx that was fetched via getExtractionsFromJson
     *
     * @param activeObjects - an instance of ActiveObjects, required in createEntity
     */
    public static void createEntities(ActiveObjects activeObjects){
        try{
            ExtractionJson[] extractions = getExtractionsFromJson();
            // Only names with no existing row are inserted, so existing rows keep their settings
            // and this can run repeatedly.
            for (ExtractionJson extractionJson: extractions){

                //create entity for the 'correct' version of the extraction
                createEntity(
                        extractionJson.getName(),
                        extractionJson.getDescription(),
                        extractionJson.getIcon(),
                        extractionJson.getRegEx(),
                        activeObjects
                );
            }

            //check if any of the 'correct' versions are present, if invalid versions are update them
            validateEntitiesForUpdates(activeObjects, extractions);

        }catch (IOException e){
            // The error is logged and not rethrown. Nothing is created or updated in that case.
            log.error("Error getting Extractions from json");
            e.printStackTrace();
        }
    }

    /**
     * Find any 'invalid' versions of our system extractions in the database, if they are present update them with the RegEx pattern
     *
     * @param activeObjects
     * @param extractions
     */
    public static void validateEntitiesForUpdates(ActiveObjects activeObjects, ExtractionJson[] extractions) {
        for (ExtractionJson extraction : extractions) {
            if (extraction.getInvalidRegexes().length > 0) {
                updateEntityIfMatched(
                        extraction.getName(),
                        new ArrayList<>(Arrays.asList(extraction.getInvalidRegexes())),
                        extraction.getRegEx(),
                        activeObjects
                );
            }
        }
    }

    /**
     * This method will run through every 'invalid' version of the given system extraction and update it with the passed new RegEx value
     *
     * @param name
     * @param matches - contains all the 'invalid' versions for the given system extraction
     * @param newValue
     * @param activeObjects
     */
    public static void updateEntityIfMatched(String name, List<String> matches, String newValue, ActiveObjects activeObjects) {
        // Only the first row with this name is looked at.
        ExtractionEntity[] matchedExtractions = activeObjects.find(ExtractionEntity.class,
                Query.select().where("NAME = ?", name)
        );

        if(matchedExtractions.length > 0){
            ExtractionEntity entity = matchedExtractions[0];
            for (String match : matches) {
                // Replaces the RegEx only when it equals one of the listed invalid values. A
                // user-edited value that matches none is left alone.
                if (entity.getRegEx().equals(match)) {
                    entity.setRegEx(newValue);
                    entity.save();
                }
            }
        }
    }

    /**
     * This method will create an extraction entity if it isn't already present
     *
     * @param name
     * @param description
     * @param icon
     * @param regEx
     * @param activeObjects
     */
    public static void createEntity(String name, String description, String icon, String regEx, ActiveObjects activeObjects) {
        // Count and insert share one transaction, so the existence check and the create happen
        // together.
        activeObjects.executeInTransaction(()->{
            if(activeObjects.count(ExtractionEntity.class, Query.select().where("NAME = ?", name)) == 0){
                activeObjects.create(ExtractionEntity.class,
                        new DBParam("NAME", name),
                        new DBParam("DESCRIPTION", description),
                        new DBParam("ICON", icon),
                        new DBParam("REG_EX", regEx),
                        new DBParam("ENABLED", false),
                        new DBParam("SYS_DEFINED",true));
            }
            return true;
        });
    }
}
