package com.obrovio.pbike.model.command;

/**
 * The type of a command, nested in Command. The app reads nothing from it, so no field is mapped.
 */
public class CommandType {
}
