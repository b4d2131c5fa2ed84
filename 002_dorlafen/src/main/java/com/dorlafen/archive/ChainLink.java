package com.dorlafen.archive;

/**
 * works as a bookmark and you can always query the next mark.
 */
class ChainLink extends Marker
{
	/**
	 * Next position.
	 */
	ChainLink next = null;
}
