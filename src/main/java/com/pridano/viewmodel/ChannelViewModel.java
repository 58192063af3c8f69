/*
 * Hands the UI the channel list LiveData from a ChannelRepository created with the ViewModel.
 */
package com.pridano.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.pridano.model.Channel;
import com.pridano.repository.ChannelRepository;

import java.util.List;

public class ChannelViewModel extends ViewModel {
    private ChannelRepository repository;
    public ChannelViewModel() {
        repository = new ChannelRepository();
    }

    /**
     * Nothing is cached here, so each call goes to the repository again.
     */
    public LiveData<List<Channel>> getChannels() {
        return repository.getChannels();
    }
}
