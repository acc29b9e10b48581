// Adapter: stands for Brotli's decoder stream (org.brotli.dec.BrotliInputStream) under its shaded name.
package org.c.a

typealias Q = org.brotli.dec.BrotliInputStream
