/*
 * Declares an empty public class with no fields or methods.
 */
package com.fentafen;

public class Anim {}
