/*
 * Declares an empty domain type with no fields or methods.
 */
package com.velvovex.domain;

public class User {
}
