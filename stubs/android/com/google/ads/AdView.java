/*
 * Stand-in for the ad SDK's AdView, which no registry serves. ATextMining only declares a field
 * of this type and shows no ads, so this is a plain class.
 */
package com.google.ads;

public class AdView {
}
