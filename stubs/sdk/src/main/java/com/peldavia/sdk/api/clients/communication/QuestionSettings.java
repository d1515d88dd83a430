/*
 * Builds a question from JSON: id, name and type must be present, required defaults to false, an
 * absent or null default gives null, and the checks exist only with a typed object, their lengths
 * defaulting to 0 and Integer.MAX_VALUE.
 */
package com.peldavia.sdk.api.clients.communication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in (stubs/) for the SDK's question of a workflow. The type is a
 * {@link com.peldavia.sdk.api.clients.QuestionType} ordinal; typed questions carry their checks.
 */
public class QuestionSettings {
    private final int id;
    private final String name;
    private final int type;
    private final boolean required;
    private String defaultValue;
    private String variableValue;
    private final TypedSettings typedSettings;

    public QuestionSettings(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        type = json.getInt("type");
        required = json.optBoolean("required");
        defaultValue = json.isNull("default") ? null : json.getString("default");
        JSONObject typed = json.optJSONObject("typed");
        typedSettings = typed == null ? null : new TypedSettings(typed);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDefualtValue() {
        return defaultValue;
    }

    public void setDefualtValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getVariableValue() {
        return variableValue;
    }

    public void setVariableValue(String variableValue) {
        this.variableValue = variableValue;
    }

    public TypedSettings getTypedSettings() {
        return typedSettings;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The checks of a typed answer. */
    public static class TypedSettings {
        private final int lengthMin;
        private final int lengthMax;
        private final String regularExpression;
        private final String example;

        TypedSettings(JSONObject json) {
            lengthMin = json.optInt("min", 0);
            lengthMax = json.optInt("max", Integer.MAX_VALUE);
            regularExpression = json.optString("regex", "");
            example = json.optString("example", "");
        }

        public int getLengthMin() {
            return lengthMin;
        }

        public int getLengthMax() {
            return lengthMax;
        }

        public String getRegularExpression() {
            return regularExpression;
        }

        public String getExample() {
            return example;
        }
    }
}
