// Stand-in for the catvod SpiderNull (library not served): the "no spider" placeholder, answering nothing.
package com.github.catvod.crawler;

public class SpiderNull extends Spider {
}
