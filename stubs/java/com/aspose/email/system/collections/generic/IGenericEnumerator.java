// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email.system.collections.generic;

public interface IGenericEnumerator<T> extends java.util.Iterator<T> {
}
