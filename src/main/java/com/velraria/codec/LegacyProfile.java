/*
 * Adds nothing to StandardProfile: a distinct type that carries exactly the same fields.
 */
package com.velraria.codec;

class LegacyProfile extends StandardProfile {
}
