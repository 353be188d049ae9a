/*
 * Feeds a small JSON catalogue of areas and radios through RadiosAndAreasBuilder.build, then
 * checks where it ends up. It looks at the builder's version field, the RadioDataCache singleton's
 * area order, per-province radio lists and categories, the static HITFM live url in Constants, and
 * the rows RadioProvider reads back from the database. Build fills both the cache and the
 * database, so every check runs after it.
 */
package com.sina.radio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import com.sina.radio.model.Area;
import com.sina.radio.model.Radio;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadiosAndAreasBuilderTest {

	/**
	 * Three areas carry sort strings "5", "2" and "9". Of the four radios, two sit under province
	 * 11 (101 and the HITFM radio 99), one under 31 and one under 2.
	 */
	private static final String CATALOGUE = "{\"version\":3,"
			+ "\"areas\":[{\"province_id\":11,\"province_name\":\"北京\",\"sort\":\"5\"},"
			+ "{\"province_id\":31,\"province_name\":\"上海\",\"sort\":\"2\"},"
			+ "{\"province_id\":2,\"province_name\":\"网络\",\"sort\":\"9\"}],"
			+ "\"radios\":[{\"rid\":101,\"name\":\"北京新闻\",\"domain\":\"fm1006\",\"info\":\"北京新闻|fm100.6\",\"province_id\":11,\"http\":\"http://live.example/101\"},"
			+ "{\"rid\":102,\"name\":\"上海故事\",\"domain\":\"fm1072\",\"info\":\"上海故事|fm107.2\",\"province_id\":31,\"http\":\"http://live.example/102\"},"
			+ "{\"rid\":201,\"name\":\"网络音乐\",\"domain\":\"net1\",\"info\":\"网络音乐|net\",\"province_id\":2,\"http\":\"http://live.example/201\"},"
			+ "{\"rid\":99,\"name\":\"HITFM\",\"domain\":\"fm887\",\"info\":\"HITFM|fm88.7\",\"province_id\":11,\"http\":\"http://live.example/hitfm\"}]}";

	@Test
	public void catalogueReachesDatabaseAndCache() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		RadiosAndAreasBuilder builder = new RadiosAndAreasBuilder(ctx);
		builder.build(CATALOGUE);

		assertEquals(3, builder.version);
		RadioDataCache cache = RadioDataCache.getInstance();
		// normal areas ordered by their sort (after the seeded area 1); the network radios under province 2
		assertEquals(Arrays.asList(1, 31, 11), cache.getNormalAreaIds());
		assertEquals(201, cache.getSpecRadios(2).get(0).rid);
		// The cache keeps both Beijing radios, 101 and 99, even though the database keeps only one
		// of them.
		assertEquals(2, cache.getSpecRadios(11).size());
		// the categories: traditional radios (seeded area 1 at the first open, then the catalogue) under 0, network under 2
		assertEquals(Integer.valueOf(0), cache.getCategory().get("传统电台"));
		assertEquals(Integer.valueOf(2), cache.getCategory().get("网络电台"));
		// Build copies the http of the radio named HITFM into this static field.
		assertEquals("http://live.example/hitfm", Constants.RADIO_HITFM_LIVEURL);

		RadioProvider provider = new RadioProvider(ctx);
		// radio 99 is seeded under area 1, so only the new Beijing radio is stored
		ArrayList<Radio> beijing = provider.getRadiosByProvinceId(11);
		assertEquals(1, beijing.size());
		assertEquals(101, beijing.get(0).rid);
		assertEquals(1, provider.getRadiosByProvinceId(2).size());
		boolean shanghai = false;
		// getAreas also returns seeded areas, so every row is scanned, and id and name must match
		// on the same row.
		for (Area area : provider.getAreas()) {
			shanghai |= area.provinceId == 31 && "上海".equals(area.provinceName);
		}
		assertTrue(shanghai);
	}
}
