/*
 * Loads the base model data and queries the template member service for model 1. It checks the
 * order of the dimension list, lookup by number where a miss gives null, and member lookup by id,
 * where an unknown id still yields a member object whose number is null.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.emr.formplugin.template.service.EmrTemplateMemberService;
import kd.epm.epbs.common.model.IDimensionMember;

/** The template member service reads the model's dimensions and members. */
public class EmrTemplateMemberServiceTest {

    @Test
    public void dimensionsAndMembersOfTheModel() {
        BaseData.run("{\"data\": {" + BaseData.MODEL + "}}");
        EmrTemplateMemberService service = EmrTemplateMemberService.getInstance(1L);
        List<IDimension> dims = service.getAllDims(null);
        assertEquals("[Entity, Year, Period, Currency, Scenario]",
                dims.stream().map(IDimension::getNumber).collect(Collectors.toList()).toString());
        assertEquals(Long.valueOf(14L), service.getDimension("Currency").getId());
        assertNull(service.getDimension("Nope"));
        IDimensionMember member = service.getDimMember("Entity", null, 102L);
        assertEquals("E01", member.getNumber());
        assertEquals("Entity 01", member.getName());
        // Unlike getDimension, a missing member comes back as an object rather than null, so
        // callers must test its number and not the reference.
        IDimensionMember missing = service.getDimMember("Entity", null, 999L);
        assertNull(missing.getNumber());
    }
}
