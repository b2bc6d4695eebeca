/* Stand-in for libmelrizo: defines nothing, so the hidden-string natives stay unimplemented. */
