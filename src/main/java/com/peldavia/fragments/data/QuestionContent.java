package com.peldavia.fragments.data;

/**
 * Rows of the question list.
 */
public class QuestionContent {

    public static class Question {
        public final int id;
        // a QuestionType ordinal
        public final int type;

        public Question(int id, int type) {
            this.id = id;
            this.type = type;
        }
    }
}
