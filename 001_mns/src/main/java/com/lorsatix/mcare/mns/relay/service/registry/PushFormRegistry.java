/*
 * Loads push forms from the repository once at startup, grouped by hospital key, and builds one
 * PushFormMap per key; getPushForm then resolves a form by hospital key and form id. A repository
 * exception or an empty result is logged and leaves the registry empty rather than failing
 * startup.
 */
package com.lorsatix.mcare.mns.relay.service.registry;

import com.lorsatix.mcare.mns.relay.repository.RelayRepository;
import com.lorsatix.mcare.mns.relay.types.form.PushForm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PushFormRegistry {

	private final Logger logger = LoggerFactory.getLogger(getClass());

    // 병원 키 별 Push Form 맵
    private Map<String, PushFormMap> pushFormMap = new HashMap<String, PushFormMap>();

    @Autowired
    private RelayRepository repository;

    @PostConstruct
    public void afterPropertiesSet() throws Exception {
        this.reloadPushForm();
        logger.info( getClass().getName() + " - 생성완료 및 Push Form 맵 생성완료:" + pushFormMap.toString() );
    }

    @PreDestroy
    public void destroy() {
    }



    /**
     * Entries are put into the existing map without clearing it, so a hospital key absent from a
     * later result would keep its old forms.
     */
    private void reloadPushForm() {

        Map<String, List<PushForm>> mapList = null;

        logger.debug("Push Form 조회시작");

        try {
        	mapList = repository.getPushFormList();
        } catch ( Exception e ) {
            logger.error("push form 가져오기 실패" , e  );
        }

        if ( mapList == null ) {
            logger.error("push form 가져오기 실패" );
            return;
        }

        if ( mapList == null || mapList.isEmpty() ) {
            logger.error("등록된 push form이 없음" );
            return;
        }

        PushFormMap pushForm = null;

		for (String hospitalKey : mapList.keySet()) {
			pushForm = new PushFormMap();
			pushForm.load(mapList.get(hospitalKey));
			this.pushFormMap.put(hospitalKey, pushForm);
		}

		logger.debug("push form 조회완료 - " + mapList);
    }

	public PushForm getPushForm(String hospitalKey, String formId) {
		PushFormMap pushFormMap = null;
		// With exactly one hospital loaded, its forms are used for any hospitalKey: if only A
		// exists, a request for B still finds A's forms.
		if (this.pushFormMap.size() == 1) {
			for (String key : this.pushFormMap.keySet()) {
				pushFormMap = this.pushFormMap.get(key);
			}
		} else {
			pushFormMap = this.pushFormMap.get(hospitalKey);
		}

		PushForm pushForm = null;
		// Returns null when the hospital key or the form id is unknown.
		if (pushFormMap != null) {
			pushForm = pushFormMap.getPushForm(formId);
		}

		return pushForm;
	}

}
