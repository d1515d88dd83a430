package com.peldavia.fragments.data;

/**
 * Rows of a pick list: the key is stored as the answer, the value is shown.
 */
public class QuestionSelectedContent {

    public static class QuestionSelected {
        public final String key;
        public final String value;

        public QuestionSelected(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
