/*
 * Declares an abstract ResourceHolder subtype that adds no members.
 */
package com.dorlafen.sql;

abstract class AbstractStore extends ResourceHolder {
}
