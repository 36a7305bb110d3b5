package com.inet.report.formula;

/**
 * Stand-in for the report engine's extension of user defined formula functions: a marker; each
 * public method of a registered instance can be called as a function of the same name in a formula.
 */
public interface UserDefinedFunction {
}
