/*
 * Empty marker interface that declares no methods to implement.
 */
package com.dev.obat24.base;

public interface BaseInterface {

}
