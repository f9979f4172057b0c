/*
 * Marker interface of the other (pinyin/short-name) version of the classes: Menu, Scroll,
 * RoleAttribute and Widget implement it. It declares no members, and nothing in the program
 * refers to an object through it.
 */
package src;

public interface GameData
{
}
