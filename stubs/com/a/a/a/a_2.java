// Stand-in for the in-app billing service's binder interface (not rebuilt): nothing calls it.
package com.a.a.a;

public interface a_2 {
}
