/*
 * Declares an empty class that has no members, state or behaviour.
 */
package com.cybetra.app

class ExternalSyntheticBackportWithForwarding0
