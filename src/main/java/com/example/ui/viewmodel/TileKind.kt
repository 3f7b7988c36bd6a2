/*
 * Lists the four kinds a tile can hold; PulseTile uses EMPTY by default.
 */
package com.example.ui.viewmodel

enum class TileKind { EMPTY, PULSE, STAR_GEM, HAZARD }
