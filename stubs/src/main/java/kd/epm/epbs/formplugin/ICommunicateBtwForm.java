// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): marks a plug-in that exchanges data with other forms.
package kd.epm.epbs.formplugin;

public interface ICommunicateBtwForm {
}
