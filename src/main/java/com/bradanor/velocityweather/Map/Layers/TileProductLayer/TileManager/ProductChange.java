/*
 * Holds one product switch. TileRenderer makes its hash the tile product id and its urn the log
 * tag.
 */
package com.bradanor.velocityweather.Map.Layers.TileProductLayer.TileManager;

/**
 * A request to show another product.
 */
class ProductChange {
    final int sequence;
    final int productHash;
    final String urn;

    ProductChange(int sequence, int productHash, String urn) {
        this.sequence = sequence;
        this.productHash = productHash;
        this.urn = urn;
    }
}
