/* Stand-in for the vendor's "dra" and "decoder" libraries: Java calls none of their functions, and
 * the stand-in lily decodes no video. */
