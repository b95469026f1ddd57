// Stand-in for the Nativo SDK (vendor repository only, not served). Sponsored-content ads are a remote
// service that is not rebuilt: no ad is ever placed, and no landing page or cached ad exists.
package net.nativo.sdk.ntvadtype.landing;

import net.nativo.sdk.ntvadtype.NtvBaseInterface;

public interface NtvLandingPageInterface extends NtvBaseInterface {
}
