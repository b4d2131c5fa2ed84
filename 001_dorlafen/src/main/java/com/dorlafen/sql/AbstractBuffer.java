/*
 * An abstract subclass of ResourceHolder that declares no members of its own.
 */
package com.dorlafen.sql;

abstract class AbstractBuffer extends ResourceHolder
{
}
