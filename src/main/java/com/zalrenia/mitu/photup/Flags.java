package com.zalrenia.mitu.photup;

/**
 * Compile-time constants: classes using them get the values inlined, so changing one needs those
 * classes rebuilt.
 */
public final class Flags {
	
    /** If true, enable bug tracking. */
	public static final boolean ENABLE_BUG_TRACKING = true;
	
    /** If true, use internal decoder instead of Android's default. */
    public static final boolean USE_INTERNAL_DECODER = false;
    
    /** If false, avoid writing to database file. */
    public static final boolean ENABLE_DB_PERSISTENCE = true;
    
    /** If true, enable debugging behaviour. */
	public static final boolean DEBUG = false;

    
}
