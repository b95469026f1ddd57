package com.bradanor.velocityweather.Core.Client.Operations;

/**
 * Fetches raw bytes (tiles, WMS frames) and hands them on unchanged.
 */
public class DataOperation extends AbstractOperation<byte[]>
{
    @Override
    protected byte[] parseResponse(byte[] raw)
    {
        return raw;
    }
}
