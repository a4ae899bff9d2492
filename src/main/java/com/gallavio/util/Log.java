package com.gallavio.util;

/**
 * The application logger under its short name: every method is {@link AppLogger}'s.
 */
public class Log extends AppLogger {
}
