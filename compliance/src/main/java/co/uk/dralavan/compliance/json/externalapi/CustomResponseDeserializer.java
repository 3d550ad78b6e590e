/*
 * Jackson deserializer that checks an external API's JSON reply and turns it into an
 * ExternalAPIResponse. deserialize reads the body into the shared node field. runDeserializer then
 * checks the field names against five expected ones, reads each value through a typed getter that
 * throws IOException on a wrong type, and finally checks that isDetected agrees with detectedText.
 * Every getter reads node, so node must be set first, and one instance must not parse two bodies
 * at once. Any IOException becomes a FAIL response carrying its message, so callers get a response
 * object instead of an exception.
 */
package co.uk.dralavan.compliance.json.externalapi;

import co.uk.dralavan.compliance.utils.DataUtils;
import co.uk.dralavan.compliance.utils.DateUtils;
import co.uk.dralavan.compliance.utils.StringUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomResponseDeserializer extends JsonDeserializer<ExternalAPIResponse> {

    private final Logger log = LoggerFactory.getLogger(CustomResponseDeserializer.class);

    /**
     * Tree of the body being parsed, written by deserialize and read by all the getters.
     */
    private JsonNode node;

    /**
     * Keeps the actual names absent from expected, in the order met, e.g. status plus extra gives
     * [extra].
     */
    private List<String> getIncorrectFieldNames(List<String> expected, Iterator<String> actual) {
        List<String> incorrectFieldNames = new ArrayList<>();
        while (actual.hasNext()) {
            String actualString = actual.next();
            if (!expected.contains(actualString)) {
                incorrectFieldNames.add(actualString);
            }
        }
        return incorrectFieldNames;
    }

    /**
     * Removes every actual name from expected and returns that same list, so the caller's list is
     * changed: actual status and isDetected leave [errorMessage, detectedText, detectionDate].
     */
    private List<String> getMissingFieldNames(Iterator<String> actual, ArrayList<String> expected) {
        ArrayList<String> actualList = new ArrayList<>();
        while (actual.hasNext()) {
            String actualString = actual.next();
            actualList.add(actualString);
        }
        expected.removeAll(actualList);
        return expected;
    }

    private void checkIncorrectFieldNames(List<String> incorrectFieldNames) throws IOException {
        if (!incorrectFieldNames.isEmpty()) {
            String msg = String.format("Unexpected field %s found in response.", incorrectFieldNames);
            throw new IOException(msg);
        }
    }

    /**
     * errorMessage is the one optional field: its absence is removed from the list and returned as
     * true, while any other missing name throws, listing them all.
     */
    private boolean checkMissingExpected(List<String> missingExpected) throws IOException {
        boolean isErrorMissing = missingExpected.remove("errorMessage");
        if (!missingExpected.isEmpty()) {
            throw new IOException(String.format("Missing Field(s); %s are required field(s).", missingExpected));
        }
        return isErrorMissing;
    }

    /**
     * Yields the texts only when every element is a JSON string; one number or null gives empty,
     * while an empty array gives an empty list.
     */
    private Optional<List<String>> strictlyDeserializeToStringList(Iterator<JsonNode> arrayNode) {
        List<JsonNode> asList = DataUtils.toList(arrayNode);
        if (asList.stream().allMatch(JsonNode::isTextual)) {
            return Optional.of(asList.stream().map(JsonNode::asText).collect(Collectors.toList()));
        }
        return Optional.empty();
    }

    /**
     * Upper-cases before valueOf, so success and Fail both match; any other text turns valueOf's
     * IllegalArgumentException into an IOException.
     */
    private ResponseStatus getStatus() throws IOException {
        try {
            if (!node.get("status").isTextual()) {
                throw new IOException("The status field returned is not a String.");
            }
            String statusString = node.get("status").asText().toUpperCase();
            return ResponseStatus.valueOf(statusString);
        } catch (IllegalArgumentException e) {
            throw new IOException("The status field returned does not equal SUCCESS or FAIL.");
        }
    }

    /**
     * When errorMessage is absent node.get would return null, so the flag skips the lookup and
     * null is returned; a present JSON null also gives null.
     */
    private String getErrorMessage(boolean isErrorMissing) throws IOException {
        if (!isErrorMissing) {
            if (node.get("errorMessage").isTextual()) {
                return node.get("errorMessage").asText();
            } else if (node.get("errorMessage").isNull()) {
                return null;
            } else {
                throw new IOException("The errorMessage field returned is not a String.");
            }
        }
        return null;
    }

    /**
     * Accepts a JSON boolean or a string equal to true or false ignoring case, so "TRUE" gives
     * true; numbers such as 1 fail.
     */
    private boolean getIsDetected() throws IOException {
        if (node.get("isDetected").isBoolean()) {
            return node.get("isDetected").asBoolean();
        } else if (node.get("isDetected").isTextual()) {
            String isDetected = node.get("isDetected").asText();
            if (!isDetected.equalsIgnoreCase("true") && !isDetected.equalsIgnoreCase("false")) {
                throw new IOException(String.format(
                        "The value returned for isDetected, %s, cannot be parsed as a boolean object.", isDetected)
                );
            }
            return Boolean.parseBoolean(isDetected);
        }
        throw new IOException("The value returned for isDetected cannot be parsed as a boolean object.");
    }

    /**
     * An integral number is read as epoch milliseconds, e.g. 1000 is one second after the epoch; a
     * string goes to DateUtils.parseIso8601DateString, and floats, booleans or null reach the
     * final throw.
     */
    private Date getDetectionDate() throws IOException {
        final String CANT_BE_PARSED = "The detectionDate value provided cannot be parsed. Provide a Long representing "
                + "a Unix timestamp in milliseconds, or a String ISO8601 date in the format of "
                + "\"yyyy-MM-ddTHH:mm:ss.SSSZ\".";
        try {
            if (node.get("detectionDate").isIntegralNumber()) {
                return new Date(node.get("detectionDate").asLong());
            } else if (node.get("detectionDate").isTextual()) {
                return DateUtils.parseIso8601DateString(node.get("detectionDate").asText());
            }
        } catch (NumberFormatException e) {
            throw new IOException("The detectionDate value provided is not a Unix Epoch time stamp (milliseconds).");
        } catch (IllegalArgumentException | ParseException e) {
            throw new IOException(CANT_BE_PARSED);
        }
        throw new IOException(CANT_BE_PARSED);
    }

    /**
     * A JSON array must hold only strings; a single string is handed to
     * StringUtils.parseStringToStringList. Either way, an element that is blank after trimming,
     * such as " ", fails the whole reply.
     */
    private List<String> getDetectedText() throws IOException {
        List<String> detectedText;
        if (node.get("detectedText").isArray()) {
            detectedText = strictlyDeserializeToStringList(node.get("detectedText").elements())
                    .orElseThrow(() -> new IOException("The detectedText list provided contains values which are not"
                            + " strings."));
        } else if (node.get("detectedText").isTextual()) {
            detectedText = StringUtils.parseStringToStringList(node.get("detectedText").asText());
        } else {
            throw new IOException("Could not format the detectedText object. The expected format is a "
                    + "list of strings, String[]. If your API is unable to send a list of Strings, a String "
                    + "in the format of a list is also accepted, e.g. \"['string1', 'string2']\".");
        }
        if (detectedText.stream().anyMatch(s -> s.trim().isEmpty())) {
            throw new IOException("Provided detectedText list contains empty strings. If no text has been detected, "
                    + "return a detectedText list with no elements.");
        }
        return detectedText;
    }

    private ExternalAPIResponse runDeserializer() throws IOException {
        ArrayList<String> expectedFieldNames = new ArrayList<>(Arrays.asList("status", "errorMessage", "isDetected",
                "detectedText", "detectionDate"));

        // Order matters: getMissingFieldNames strips present names out of expectedFieldNames, so
        // checking names against it afterwards would flag valid fields; fieldNames() is called
        // twice because each iterator is used up.
        List<String> incorrectFieldNames = this.getIncorrectFieldNames(expectedFieldNames, node.fieldNames());
        List<String> missingExpected = this.getMissingFieldNames(node.fieldNames(), expectedFieldNames);

        this.checkIncorrectFieldNames(incorrectFieldNames);
        boolean isErrorMissing = this.checkMissingExpected(missingExpected);

        // Reached only when every required field is present, so these lookups each find their
        // field.
        ResponseStatus status = this.getStatus();
        String errorMessage = this.getErrorMessage(isErrorMissing);
        boolean isDetected = this.getIsDetected();
        Date detectionDate = this.getDetectionDate();
        List<String> detectedText = this.getDetectedText();

        // true needs at least one string and false needs none.
        if (isDetected && detectedText.isEmpty()) {
            throw new IOException("The isDetected field is true, but no detected strings are provided in the "
                    + "detectedText list.");
        }
        if (!isDetected && !detectedText.isEmpty()) {
            throw new IOException("The isDetected field is false, but detected strings have been provided in the "
                    + "detectedText list.");
        }

        return new ExternalAPIResponse(status, errorMessage, isDetected, detectedText, detectionDate);
    }

    /**
     * Any IOException, including a read failure, gives FAIL with the message, isDetected false, an
     * empty list and the current time.
     */
    @Override
    public ExternalAPIResponse deserialize(JsonParser jp, DeserializationContext deserializationContext) {
        try {
            node = jp.getCodec().readTree(jp);
            return runDeserializer();
        } catch (IOException e) {
            return new ExternalAPIResponse(ResponseStatus.FAIL, e.getMessage(), false, new ArrayList<>(), new Date());
        }
    }
}
