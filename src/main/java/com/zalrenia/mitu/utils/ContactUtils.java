/*
 * Empty utility class that declares no fields or methods.
 */
package com.zalrenia.mitu.utils;

public class ContactUtils {
}
