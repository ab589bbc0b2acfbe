/*
 * An empty abstract class that declares no fields, methods or constructors.
 */
package com.cydafen.birdsongsringtones;

public abstract class BaseSupport{
}
