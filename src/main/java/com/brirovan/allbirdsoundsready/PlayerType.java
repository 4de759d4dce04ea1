package com.brirovan.allbirdsoundsready;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType
{
	STREAM
}
