// Stand-in for Cling 1.x (not served): seek modes; the code seeks by relative time only.
package org.teleal.cling.support.model;

public enum SeekMode { REL_TIME }
