package de.synevia.emotion_m25.helpers;

/**
 * All classes, which are related to JSON and are used for parsing and allocating data objects,
 * should implement this interface.
 *
 */

public interface JSONParseObject
{
}
