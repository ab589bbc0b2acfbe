/*
 * Mutable pair of a base position and an extension position, copied through a constructor or
 * copyFrom and compared field by field.
 */
package com.cydafen.birdsongsringtones;

public class ComplexSndPosition
{
/**
 * Starts at -1 when built with no arguments, with extPosition 0.
 */
public int basePosition=-1;
public int extPosition=0;

// constructor
public ComplexSndPosition() { }

public ComplexSndPosition(int basePosition, int extPosition)
{
this.basePosition=basePosition;
this.extPosition=extPosition;
}

public ComplexSndPosition(ComplexSndPosition complexPosition)
{
this.basePosition=complexPosition.basePosition;
this.extPosition=complexPosition.extPosition;
}

public void copyFrom(ComplexSndPosition newPosition) {
basePosition=newPosition.basePosition;
extPosition=newPosition.extPosition;
}

@Override
public boolean equals(Object o) {
if ( this == o )
        return true;
// Two positions are equal only when both fields match.
if (basePosition != ((ComplexSndPosition)o).basePosition) return false;
if (extPosition != ((ComplexSndPosition)o).extPosition) return false;
return true;}
}
