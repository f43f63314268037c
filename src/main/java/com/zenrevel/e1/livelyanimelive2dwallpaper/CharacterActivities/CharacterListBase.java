/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.CharacterActivities;

abstract class CharacterListBase {

}
