/*
 * Stand-in for the commercial spelling engine's com.wintertree.ssce.WordComparator (the engine
 * cannot be had): the way suggestions are ranked. The stand-in ranks by Jazzy's edit cost.
 */
package com.wintertree.ssce;

public interface WordComparator
{
}
