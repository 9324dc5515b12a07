package zaldenor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class YessignCNTest {

	@Test
	public void splitsTheNamesOrgCodeAndId() {
		YessignCN cn = new YessignCN("홍길동(Hong Gildong)0012345678901234");
		assertEquals("홍길동", cn.getKName());
		assertEquals("Hong Gildong", cn.getEName());
		assertEquals("0012", cn.getOrgCode());
		assertEquals("345678901234", cn.getId());
	}

	@Test
	public void leavesEverythingUnsetWithoutItsParts() {
		YessignCN cn = new YessignCN("user01");
		assertNull(cn.getOrgCode());
		assertNull(cn.getKName());
		assertNull(new YessignCN("a(b)12").getId());
	}
}
