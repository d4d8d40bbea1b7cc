/*
 * Fieldless class whose type is the only information it carries.
 */
package com.zalrenia.mitu.event;

public class DeleteImageEvent {
}
