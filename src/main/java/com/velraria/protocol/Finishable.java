/*
 * Single finish() callback; AnswerChecker uses it to end its polling as answered.
 */
package com.velraria.protocol;

public interface Finishable {
    void finish();
}
