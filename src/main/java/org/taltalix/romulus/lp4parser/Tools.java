/*
 * Big-endian byte decoders treating each byte as unsigned; b4toi wraps to negative when the top
 * byte is 0x80 or more.
 */
package org.taltalix.romulus.lp4parser;

public class Tools
{
  static public int b4toi(byte[] a) { return ((a[0]<0?a[0]+256:a[0])<<24)+((a[1]<0?a[1]+256:a[1])<<16)+((a[2]<0?a[2]+256:a[2])<<8)+(a[3]<0?a[3]+256:a[3]); }
  static public long btol(byte[] a)
  {
    long r = 0;
    for (int i = 0; i < a.length; ++i)
    {
      r += ((long)(a[i]<0?a[i]+256:a[i])) << (8*((a.length-1)-i));
    }
    return r;
  }
}
