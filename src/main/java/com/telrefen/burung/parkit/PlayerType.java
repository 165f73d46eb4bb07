/*
 * Player kinds; STREAM is the only one and the stored default.
 */
package com.telrefen.burung.parkit;

enum PlayerType {
	STREAM
}
