// Stands in for the Luomi ad SDK's ad record com.brarefen.hx.ad.Advertisement (a native ad); the
// app reads nothing from it.
package com.brarefen.hx.ad;

public class Advertisement {
}
