/*
 * Builds a workflow from JSON; a missing questions array gives an empty array, not null.
 */
package com.peldavia.sdk.api.clients.communication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in (stubs/) for the SDK's workflow: its id, name and questions. */
public class WorkflowSettings {
    private final int id;
    private final String name;
    private QuestionSettings[] questions;

    public WorkflowSettings(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
        JSONArray array = json.optJSONArray("questions");
        questions = new QuestionSettings[array == null ? 0 : array.length()];
        for (int i = 0; i < questions.length; i++) {
            questions[i] = new QuestionSettings(array.getJSONObject(i));
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public QuestionSettings[] getQuestionsJson() {
        return questions;
    }

    public void setQuestionsJson(QuestionSettings[] questions) {
        this.questions = questions;
    }
}
