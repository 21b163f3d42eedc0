package com.mivevex.androix.shared.util;

/**
 * Shared text, template and date helpers.
 */
public class Utils {
}
