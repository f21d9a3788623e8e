package com.elvaria.Jannifer.Lopez;

/** How the player reaches its audio. STREAM must stay first: the PLAYER_TYPE extra is its ordinal 0. */
public enum PlayerType { STREAM }
