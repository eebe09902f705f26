package valritix.pikcha.ui.screen.profile
