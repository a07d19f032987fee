/*
 * Holds four bound coordinates and a Team for one goal.
 */
package com.fenmenia.motor;

final class Goal {
    double boundsLeft, boundsTop, boundsRight, boundsBottom;
    Team team;
}
