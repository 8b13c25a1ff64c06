/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.TypographicalComparator (the
 * engine cannot be had): ranking suggestions by typing errors, which Jazzy's edit cost does.
 */
package com.wintertree.ssce;

public class TypographicalComparator implements WordComparator
{
}
