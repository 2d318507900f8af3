/*
 * Names the controller types, with UNKNOWN for none recognised.
 */
package calrevik;

enum ImmType
{
	UNKNOWN,
	IBM_IMM,
	IBM_IMM2;
}
