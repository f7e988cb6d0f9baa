package com.bravimex;

// ModuleControl only constructs it; the CRC arithmetic stays in Comm.CRC16Calculation.
public class CRC {
}
