// Stand-in for the maker's base-service module (kd.epm.epbs.common): class FormOpener.
package kd.epm.epbs.common.form;

public class FormOpener {
}
