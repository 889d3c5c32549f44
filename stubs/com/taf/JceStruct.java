package com.taf;

import java.io.Serializable;

/**
 * Stand-in for the host's protocol library, which can't be had here: the abstract base of the
 * request structs. Serializable, so a struct travels in a Bundle and through MessageCodec.
 */
public abstract class JceStruct implements Serializable {
}
