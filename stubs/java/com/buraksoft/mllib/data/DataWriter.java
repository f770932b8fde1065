// Stand-in for the maker's ML library (com.buraksoft.mllib), not served by any registry. The
// project carries the same writer as dorvefen.learning.data.DataWriter; this name points at it.
package com.buraksoft.mllib.data;

public class DataWriter extends dorvefen.learning.data.DataWriter
{
}
