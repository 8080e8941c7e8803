/**
 * Plain stand-ins for the servers and devices the app talks to, run on loopback in runs and tests.
 * Library replacements live under the package names their callers import.
 */
package stubs;
