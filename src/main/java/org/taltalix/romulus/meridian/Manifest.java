/*
 * Exposes one permission name as a compile-time string constant, nested by category.
 */
package org.taltalix.romulus.meridian;

 
public final class Manifest {

  
  public static final class permission {

    
    /**
     * Value begins with this package's own name.
     */
    public static final java.lang.String C2D_MESSAGE="org.taltalix.romulus.meridian.permission.C2D_MESSAGE";

  }

}
