package com.pelvilio.base.classes;

public abstract class AbstractMarkerLambda
{
    // No contenido
}
